/*
 * Contract through which AmplitudePane reads and changes amplitude bounds.
 */
package ix.graphs.gui;

public interface AmplitudePaneInterface {
	
	public void increaseAmp();
	public void decreaseAmp();
	public void setAmp(float minAmp, float maxAmp);
	public float getMinAmp();
	public float getMaxAmp();

}
