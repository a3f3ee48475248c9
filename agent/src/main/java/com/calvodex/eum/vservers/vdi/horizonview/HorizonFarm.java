package com.calvodex.eum.vservers.vdi.horizonview;

/**
 * A farm of the pod (HorizonView FarmSummary).
 */
public class HorizonFarm {
}
