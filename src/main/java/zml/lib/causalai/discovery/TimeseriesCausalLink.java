package zml.lib.causalai.discovery;

/**
 * An extension of the {@link CausalLink} for time series based causality.
 * <p>
 * Provides all the features of {@link CausalLink} with lag based parent and child information.
 * </p>
 *
 */

public class TimeseriesCausalLink extends CausalLink {

	/**
	 * Both lags start at 0, but the constructor always overwrites them.
	 */
	private int parentLag = 0;
	private int childLag = 0;

	/** Constructor to have a time series causal link. 
	 * @param parent
	 * @param child
	 * @param parentLag
	 * @param childLag
	 * @param value
	 */
	public TimeseriesCausalLink(String parent, String child, int parentLag, int childLag, double value) {
		// Lags are stored as given; no range or sign check is applied, so negative lags are kept.
		super(parent, child, value);
		this.parentLag = parentLag;
		this.childLag = childLag;
	}

	/** Getter to the parent lag of the causal relationship.
	 * @return
	 */
	public int getParentLag() {
		return parentLag;
	}

	/** Setter to the parent lag of the causal relationship.
	 * @param pLag
	 */
	public TimeseriesCausalLink setParentLag(int pLag) {
		// Returns this so lag setters can be chained.
		parentLag = pLag;
		return this;
		
	}

	/** Getter to the child lag of the causal relationship.
	 * @return
	 */
	public int getChildLag() {
		return childLag;
	}
	
	/** Setter to the child lag of the causal relationship.
	 * @param cLag
	 */
	public TimeseriesCausalLink setChildLag(int cLag) {
		childLag = cLag;
		return this;
	}

	@Override
	public String toString() {
		// Unlike the base toString, this one includes both lags.
		return "[parent=" + parent + ", parentLag=" + parentLag + ", child=" + child + ", childLag=" + childLag
				+ ", value=" + value + "]";
	}

}
