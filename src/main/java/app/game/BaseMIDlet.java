package app.game;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the game's MIDlet.
 */
public abstract class BaseMIDlet extends MIDlet {
}
