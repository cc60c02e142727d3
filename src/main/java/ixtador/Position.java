package ixtador;

/**
 * Only two positions here; Event.Position in ixdador also has ONTHROW.
 */
public enum Position{
	BEFORE,
	AFTER	
}
