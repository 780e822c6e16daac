/*
 * Parses a frequency capping JSON object into an enabled flag, a reset flag, a slot plan of offer
 * types and a position limit, which are read back through getters. Slot plan entries named AD_UNIT
 * become REGULAR and PROMO_UNIT ones become CROSS_PROMO. A null JSON object gives a disabled
 * configuration with a null slot plan and zero positions.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyCappingConfiguration implements NonObfuscatable {
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_RESET = "reset";
    private static final String KEY_SLOT_PLAN = "slotPlan";
    private static final String KEY_MAX_POSITIONS = "maxPositions";



    public enum OfferType implements NonObfuscatable {
        REGULAR,
        CROSS_PROMO;
    }

    /**
     * Names accepted in the JSON slot plan, mapped one to one onto the public OfferType values.
     */
    private static enum SlotUnitType {
        AD_UNIT,
        PROMO_UNIT;
    }



    private boolean enabled;
    private boolean reset;
    private List<OfferType> slotPlan;
    private int maxPositions;


    public FrequencyCappingConfiguration(JSONObject json) {
        if (json != null) {

            enabled = json.optBoolean(KEY_ENABLED, false);
            reset = json.optBoolean(KEY_RESET, false);
            // Created before the key is checked, so a non-null JSON object always gives a non-null
            // plan, which is empty when the key is missing.
            slotPlan = new ArrayList<OfferType>(5);
            if (json.has(KEY_SLOT_PLAN)) {
                try {
                    JSONArray slotPlanJson = json.getJSONArray(KEY_SLOT_PLAN);
                    for (int i=0; i<slotPlanJson.length(); i++) {
                        // valueOf throws IllegalArgumentException for an unknown name, and the
                        // catch then ends the loop while keeping earlier entries; for example
                        // [AD_UNIT, X, PROMO_UNIT] gives [REGULAR].
                        SlotUnitType slotUnitType = SlotUnitType.valueOf(slotPlanJson.getString(i));
                        if (slotUnitType.equals(SlotUnitType.AD_UNIT)) {
                            slotPlan.add(OfferType.REGULAR);
                        }
                        else {
                            slotPlan.add(OfferType.CROSS_PROMO);
                        }
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.error("FrequencyCappingConfiguration", e, "Failed to parse slot plan");
                }
            }
            // Defaults to 15 when the key is absent, while null input sets 0.
            maxPositions = json.optInt(KEY_MAX_POSITIONS, 15);

        }
        else {
            this.enabled = false;
            this.reset = false;
            this.slotPlan = null;
            this.maxPositions = 0;
        }


    }

    public boolean isEnabled() {
        return enabled;
    }


    public boolean isReset() {
        return reset;
    }


    /**
     * Null when the constructor received null JSON.
     */
    public List<OfferType> getSlotPlan() {
        return slotPlan;
    }


    public int getMaxPositions() {
        return maxPositions;
    }



    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FrequencyCappingConfiguration [enabled=")
                .append(enabled)
                .append(", reset=")
                .append(reset)
                .append(", slotPlan=")
                .append(slotPlan)
                .append(", maxPositions=")
                .append(maxPositions)
                .append("]");
        return buf.toString();
    }
}
