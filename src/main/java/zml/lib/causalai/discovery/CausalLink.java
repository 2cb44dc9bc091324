package zml.lib.causalai.discovery;

/**
* A utility class as a structure to capture and maintain information for a causal link.
* <p>
* Information like parent, child, strength (value) of the causal link.
* </p>
*/

public class CausalLink {
	
    /**
     * Fields are protected so subclasses can overwrite them through their own setters.
     */
    protected String parent;

    protected String child;

    protected double value;

    /**
     * Nothing is checked here; null names are stored as given and print as "null".
     */
    public CausalLink(String parent, String child, double value) {
        super();
        this.parent = parent;
        this.child = child;
        this.value = value;
    }

    /**
     * Getter to the name of parent variable
     * @return
     */
    public String getParent() {
        return parent;
    }

    /**
     * Getter to the name of child variable
     * @return
     */
    public String getChild() {
        return child;
    }


    /** Getter to the value signifying the strength of this causal link/relationship
     * @return
     */
    public double getValue() {
        return value;
    }

    @Override
	public String toString() {
		return "[parent=" + parent + ", child=" + child + ", value=" + value
				+ "]";
	}


}
