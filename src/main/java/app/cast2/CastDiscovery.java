/*
 * Keeps the CastHost given at construction in a final field.
 */
package app.cast2;

public final class CastDiscovery {
	public static final y8.b_2 LOG = new y8.b_2("DiscoveryManager");
	public final CastHost host;
	
	public CastDiscovery(CastHost castHost){
		host = castHost;
	}
}
