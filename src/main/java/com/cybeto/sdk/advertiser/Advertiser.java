package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;

/**
 * <code>Advertiser</code> performs main module operations.
 * Operations must be called on main thread (UI)
 */
public interface Advertiser extends Bee7 {

    /**
     * Resumes a new rewarded session if there is no active one
     *
     * @return true if operation was successful, otherwise false
     */
    public boolean startOrResumeRewardedSession() throws NotEnabledException, RewardedSessionException;

    /**
     * Pauses active rewarded session.
     */
    public boolean pauseRewardedSession();

    /**
     * Ends active rewarded session.
     *
     * @param points points for the current task
     * @return accumulated reward after this session
     */
    public Reward endRewardedSession(int points) throws NotEnabledException, RewardedSessionException;

    /**
     * Get accumulated reward
     *
     * @return accumulated reward
     */
    public Reward getAccumulatedReward() throws NotEnabledException;

    /**
     * Calculates the reward for a given amount of points
     *
     * @return calculated reward
     */
    Reward getVirtualReward(int points) throws NotEnabledException;

    /**
     * Clears the currently accumulated reward. Unclaimed reward is lost and cannot be transfered to customer.
     */
    public void clearReward() throws NotEnabledException;

    /**
     * Claims the currently accumulated reward to customer.
     * You should store the returned reward object, and then either persist it until you have successfully rewarded your users
     * with the virtual currency, or call <tt>clearReward</tt> if it was already rewarded in order to clear it for further accumulating
     *
     * @param taskFeedback callback to receive the claimed reward (note: the claimed reward is returned from <tt>OnFinish</tt>)
     * @return the claimed reward
     */
    Reward claimReward(TaskFeedback<Reward> taskFeedback) throws NotEnabledException, ClaimRewardException;
}
