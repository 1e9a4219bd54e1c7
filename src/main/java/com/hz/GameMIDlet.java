/*
 * MIDlet entry point: the constructor publishes itself and its Display statically, and startApp
 * builds one Game only while Game.instance is null, shows it and starts its thread.
 */
package com.hz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class GameMIDlet extends MIDlet {

	public static Display display;
	public static GameMIDlet instance;
	
	public GameMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional)
	{
    }

    public void pauseApp()
	{
	}

    public void startApp()
	{
		if(Game.instance == null)
		{
			Game.instance = new Game();
			display.setCurrent(Game.instance);
			new Thread(Game.instance).start();
		}
	}
}
