package com.norridex.de.passaros.offline.bara;

import android.app.Application;

/**
 * The application's base: AndromoApplication builds on it.
 */
public class AirBopApplication extends Application {

}
