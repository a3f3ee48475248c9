package com.calvodex.eum.rbm.datacollection;

import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;

/**
 * The real-browser data collector under its earlier name.
 */
public class RBMDataCollector extends RealBrowserDataCollector {
}
