package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.GameWallConfiguration;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Defines an interface that the listing and management of app offers should adhere to.
 *  <p>
 *  An implementing of this interface requires the following functionalities:
 *  <ol>
 *  <li>Managing the lifecycle of an app offer during the automated state change.</li>
 *  <li>Allowing access to the current app offers.</li>
 *  <li>Receiving/managing callbacks from other components that require the change of state
 *  of an app offer (such as installation/uninstallation).</li>
 *  <li>Firing events for other parts of the SDK to pick up when the state of an app offer updates.
 *  </li>
 *  <li>Managing time-related state checks on the app offers.</li>
 *  </ol>
 *  </p>
 */
public interface AppOffersModel extends NonObfuscatable {


	/**
	 * A flag which signifies whether app offer list contains at least one offer
	 */
	boolean hasAnyAppOffers();

	/**
	 * Gets the current number of app offers.
	 * @return The number of app offers.
	 */
	int getAppOffersSize();

	/**
	 * Gets the current app offer with given id.
	 * @param id Given id to lookup.
	 * @return App offer with given id.
	 */
	AppOffer getCurrentAppOffer(String id);

	/**
	 * Returns the current app offers in a user defined order.
	 * @return The current app offers.
	 */
	List<AppOffer> getCurrentOrderedAppOffers(AppOffersState appOffersState);
	
	/**
	 * Returns the current app offer json payloads in a user defined order.
	 * @return The current app offers json payload.
	 */
	JSONArray getCurrentOrderedJsonAppOffers(AppOffersState appOffersState);

	/**
	 * Adds an listener for the model to use to fire events on.
	 * @param listener The listener that is listening for model events.
	 */
	void addAppOffersModelListener(AppOffersModelListener listener);

	/**
	 * Removes an listener for the model to use to fire events on.
	 * @param listener The listener that is listening for model events.
	 */
	void removeAppOffersModelListener(AppOffersModelListener listener);

	/**
	 * Returns parsed game wall configuration.
	 */
	public GameWallConfiguration getGameWallConfiguration();
	
	/**
	 * gets the video prequalification global configuration.
	 * @return video prequalifcation global configuration
	 */
	public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig();
	
	/**
	 * gets the layout order type map and associated units
	 * @return layout units map
	 */
	public Map<GameWallConfiguration.LayoutType, List<GameWallConfiguration.UnitType>> getLayoutUnitTypeMap();
	
	/**
	 * gets the video prequalification type of fullscreen or inline
	 * video will play
	 * @return video prequalification
	 */
	public VideoPrequalType getVideoPrequaificationlType();

	/**
	 * gets the position of the video button within the prequal video.
	 * @return Returns a VideoButtonPosition enum 
	 */
	VideoButtonPosition getVideoButtonPosition();
	

	/**
	 * State check for the current app offers.
	 */
	public void checkOffersState();
    
    
    /**
     * App offers state used in list related operations
     * e.g. to be able to check connected, not connected, etc. offers atomically.
     * 
     */
    public enum AppOffersState implements NonObfuscatable {
    	
    	/**
    	 * These constants are the filter argument to getCurrentOrderedAppOffers and
    	 * getCurrentOrderedJsonAppOffers. ANY applies no state restriction.
    	 */
    	ANY,
    	
    	NOT_CONNECTED_ONLY,
    	
    	PENDING_INSTALL_ONLY,
    	
    	CONNECTED_ONLY,
    	
    	NOT_CONNECTED_AND_PENDING_INSTALL,
    	
    	CONNECTED_AND_PENDING_INSTALL,
    	
    	NOT_PENDING_INSTALL
	}
    /**
     * the type for the prequaification
     */
    public enum VideoPrequalType implements NonObfuscatable, Serializable{
    	
    	/**
    	 * Each string value equals its constant's name. Passing getVideoPrequalType() back to
    	 * parseVideoPrequalType therefore always returns the same constant.
    	 */
    	NO_VIDEO("NO_VIDEO"),
    	FULLSCREEN_REWARD ("FULLSCREEN_REWARD"),
        FULLSCREEN_NO_REWARD ("FULLSCREEN_NO_REWARD"),
        INLINE_REWARD ("INLINE_REWARD"),
        INLINE_NO_REWARD ("INLINE_NO_REWARD");
		
    	private String prequalType;
		
		VideoPrequalType(String type) {
			this.prequalType = type;
		}
		
		/**
		 * gets the type as string
		 * @return String value for the type
		 */
		public String getVideoPrequalType() {
			return prequalType;
		}
		
		/**
		 * parse the string and return correct enum value
		 * @param type string for the type
		 * @return the prequalification type
		 */
		public static VideoPrequalType parseVideoPrequalType(String type) {
			// Matching ignores case, so "inline_reward" and "Inline_Reward" both give
			// INLINE_REWARD. The argument must not be null, because equalsIgnoreCase is called on
			// it.
			if(type.equalsIgnoreCase("NO_VIDEO")) {
				return VideoPrequalType.NO_VIDEO;
			}else if(type.equalsIgnoreCase("FULLSCREEN_REWARD")) {
				return VideoPrequalType.FULLSCREEN_REWARD;
			}else if (type.equalsIgnoreCase("FULLSCREEN_NO_REWARD")) {
				return VideoPrequalType.FULLSCREEN_NO_REWARD;
			} else if (type.equalsIgnoreCase("INLINE_REWARD")) {
				return VideoPrequalType.INLINE_REWARD;
			}else if (type.equalsIgnoreCase("INLINE_NO_REWARD")) {
				return VideoPrequalType.INLINE_NO_REWARD;
			}
			
			// Any unrecognised string, including an empty one, falls back to NO_VIDEO rather than
			// failing. So a misspelt value reads the same as an explicit "NO_VIDEO".
			return VideoPrequalType.NO_VIDEO;
		}
    	
    }
    
    /**
     * The position of the video button within the video.
     */
    public enum VideoButtonPosition implements NonObfuscatable, Serializable{
    	
    	/**
    	 * Each string value equals its constant's name, so getVideoButtonPosition() round-trips
    	 * through parseVideoButtonPosition.
    	 */
    	RIGHT("RIGHT"),
    	LEFT ("LEFT");
    	
    	private String buttonPosition;
    	
    	private VideoButtonPosition(String position) {
    		buttonPosition = position;
		}
    	
    	/**
    	 * Getter for the video button position string value.
    	 */
    	public String getVideoButtonPosition() {
    		return buttonPosition;
    	}
    	
    	/*
    	 * Looks up the string value of the video button position and returns a correct VideoButtonPosition as enum.
    	 */
    	public static VideoButtonPosition parseVideoButtonPosition(String position) {
    		// Matching ignores case, so "left" gives LEFT. The argument must not be null, because
    		// equalsIgnoreCase is called on it.
    		if (position.equalsIgnoreCase("RIGHT")) {
    			return VideoButtonPosition.RIGHT;
    		} else if (position.equalsIgnoreCase("LEFT")) {
    			return VideoButtonPosition.LEFT;
    		}

    		// Any other string, including an empty one, falls back to RIGHT. So only a value
    		// matching "LEFT" ignoring case ever yields LEFT.
    		return VideoButtonPosition.RIGHT;
    	}
    }
}
