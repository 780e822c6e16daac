package com.cybeto.sdk.common;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardCollection extends ArrayList<Reward> implements NonObfuscatable {

    /**
     * Constructor.
     * @param rewards
     *             the collection that will be used as a basis
     */
	public RewardCollection(Collection<Reward> rewards) {
		super(rewards);
	}

	/**
     * Converter used to persist objects.
     * 
     * @return
     *             the Json object created out of the reward collection
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            JSONArray rewards = new JSONArray();
            for (Reward reward : this) {
                rewards.put(reward.toJson());
            }
            data.put("rewards", rewards);
            return data;
        }
        catch (JSONException e) {
            throw new InternalError("Got impossible JSONException");
        }
    }
}
