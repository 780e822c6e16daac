/*
 * Tracks one rewarded session as a stopped, running or paused state machine, adding elapsed
 * wall-clock milliseconds to sessionTime on each pause and adding points to a running total when
 * the session ends. The nested enum only checks each transition and returns the next state, while
 * the outer methods handle the no-op cases, time the intervals and keep firstRun. Calls normally
 * go start, then pause and resume pairs, then endSession.
 */
package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;

final class RewardedSession {
	
	private static final String TAG = RewardedSession.class.getName();
	
	private enum SessionState {
		STOPPED,
		RUNNING,
		PAUSED;
		
		public SessionState resume() {
			Preconditions.checkState(this == STOPPED || this == PAUSED, "Must be " + STOPPED + " or " + PAUSED);
			return RUNNING;
		}
		
		public SessionState start() {
			Preconditions.checkState(this == STOPPED, "Must be " + STOPPED);
			return RUNNING;
		}
		
		public SessionState pause() {
			Preconditions.checkState(this == RUNNING, "Must be " + RUNNING);
			return PAUSED;
		}
		
		public SessionState stop() {
			Preconditions.checkState(this == RUNNING || this == PAUSED, "Must be " + RUNNING + " or " + PAUSED);
			return STOPPED;
		}
	}
	
	private int totalPoints;
	private long startTime;
	private long sessionTime;
	private SessionState state = SessionState.STOPPED;
	private boolean firstRun = false;
	
	public RewardedSession() {}
	
	/**
	 * Builds a stopped copy that keeps the total points and accumulated time but has firstRun
	 * false; getSessionTime fails if the source is still running.
	 */
	public RewardedSession(RewardedSession session) {
		this(session.getTotalPoints(), session.getSessionTime(), false);
	}
	
	public RewardedSession(int totalPoints, long sessionTime, boolean firstRun) {
		Preconditions.checkArgument(totalPoints >= 0, "totalPoints must be >= 0");
		Preconditions.checkArgument(sessionTime >= 0, "sessionTime must be >= 0");
		this.totalPoints = totalPoints;
		this.sessionTime = sessionTime;
		this.firstRun = firstRun;
	}
	
	/**
	 * Also allowed from STOPPED, which starts timing without setting firstRun, unlike start.
	 */
	public boolean resume() {
		if (state == SessionState.RUNNING) {
			return false;
		}
		state = state.resume();
		startTime = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * From PAUSED the enum's start check fails, so a paused session must use resume instead.
	 */
	public boolean start() {
		if (state == SessionState.RUNNING) {
			return false;
		}
		firstRun = true;
		state = state.start();
		startTime = System.currentTimeMillis();
		return true;
	}
	
	public boolean pause() {
		if (state != SessionState.RUNNING) {
			return false;
		}
		state = state.pause();
		// Example: started at 1000 ms and paused at 4000 ms adds 3000 ms. If the clock went
		// backwards, the state is already PAUSED but the interval is not added.
		long diff = System.currentTimeMillis() - startTime;
		if (diff < 0) {
			Logger.warn(TAG, "Local time has been changed to back");
			return false;
		}
		sessionTime += diff;
		return true;
	}
	
	/**
	 * Adds points to the total and clears sessionTime, so an interval still running at the call is
	 * not counted; a sessionTime of zero selects the not-started message.
	 */
	public void endSession(int points) throws RewardedSessionException {
		Preconditions.checkArgument(points >= 0, "points must be >= 0");
		if (state == SessionState.STOPPED) {
			String cause;
			if (getSessionTime() == 0) {
				cause = "Cannot end non-started session";
			} else {
				cause = "Cannot end already ended session";
			}
			throw new RewardedSessionException(cause);
		}
		this.totalPoints += points;
		this.sessionTime = 0;
		state = state.stop();
		firstRun = false;
	}
	
	public boolean isActive() {
		return state != SessionState.STOPPED;
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public int getTotalPoints() {
		return totalPoints;
	}

	public long getSessionTime() {
		// Fails while running because sessionTime excludes the current interval until pause adds
		// it.
		Preconditions.checkState(state != SessionState.RUNNING, "Session must be paused or ended");
		return sessionTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RewardedSession [totalPoints=");
		builder.append(totalPoints);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", sessionTime=");
		builder.append(sessionTime);
		builder.append(", state=");
		builder.append(state);
		builder.append(", firstRun=");
		builder.append(firstRun);
		builder.append("]");
		return builder.toString();
	}
}
