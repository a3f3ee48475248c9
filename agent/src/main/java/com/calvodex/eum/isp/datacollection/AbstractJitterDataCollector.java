package com.calvodex.eum.isp.datacollection;

/**
 * runPing must be called before getPingOutput returns the ping text.
 */
public interface AbstractJitterDataCollector {
	/** run the ping<br>
	 *
	 * @see #getPingOutput()
	 * */
	public void runPing();
	
	/**
	 * returns the output of ping
	 * @return {@link String} output of ping
	 */
	public String getPingOutput();

}
