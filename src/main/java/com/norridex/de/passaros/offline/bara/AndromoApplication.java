/*
 * Application subclass that enables multidex first, in attachBaseContext. Then, in onCreate, it
 * stores the resources and application context in static fields and forces AppManager, AdHelper
 * and Storage to initialise at startup.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

  private static Resources resources;
  private static Context    appContext;

  private a bus;

  @Override
  protected void attachBaseContext(final Context base) {
    super.attachBaseContext(base);
    // MultiDex.install runs in attachBaseContext, ahead of onCreate, so classes kept in secondary
    // dex files can load on older platforms.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.bus = a.a;
    // These static fields stay null until onCreate has run.
    AndromoApplication.resources = this.getResources();
    AndromoApplication.appContext = this.getApplicationContext();

    // Reading the holders makes sure the singletons are created at startup.
    final AppManager appManager1 = AppManager.Holder.INSTANCE;
    final AppManager appManager2 = AppManager.Holder.INSTANCE;
    final AppManager appManager3 = AppManager.Holder.INSTANCE;
    final AppManager appManager4 = AppManager.Holder.INSTANCE;
    AdHelper.init();

    final Storage storage = Storage.Holder.INSTANCE;
    final Storage storage2 = Storage.Holder.INSTANCE;
  }
} // class AndromoApplication
