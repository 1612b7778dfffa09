package com.ixledex.gamekit;

/**
 * A host that runs a game, such as an editor: it receives the game's exceptions instead of the log.
 */
public interface IGameSandbox {
	void onException(Throwable exception);
}
