package zml.lib.causalai.discovery.pcmci;

import zml.lib.causalai.discovery.CausalLink;

/**
 * Adds parent and child attribute names, one lag and a p-value to the base link.
 */
public class SignificantLink extends CausalLink {

	private String parentAttribute = null;
	private String childAttribute = null;

	private int lag = 0;

	private double pValue = 0.0;

	/**
	 * value comes before pValue and both are double, so swapping them still compiles.
	 */
	public SignificantLink(String parent, String parentAttribute, String child, String childAttribute,
			int lag, double value, double pValue) {
		// Names and value go to the protected base fields, which the setters below also write.
		super(parent, child, value);
		this.parentAttribute = parentAttribute;
		this.childAttribute = childAttribute;
		this.lag = lag;
		this.pValue = pValue;
	}

	/**
	 * Getter to the name of parent variable
	 * @return
	 */
	@Override
	public String getParent() {
		// These overrides return the same fields as the base getters.
		return parent;
	}
	
	/**
	 * Setter to the name of parent variable
	 * @param parent
	 */
	public SignificantLink setParent(String parent) {
		// Setters change the shared base fields in place and return this for chaining.
		this.parent = parent;
		return this;
	}

	/**
	 * Getter to the name of parent attribute/dimension
	 * @return
	 */
	public String getParentAttribute() {
		return parentAttribute;
	}
	
	/**
	 * Setter to the name of parent attribute/dimension
	 * @param parentAttribute
	 */
	public SignificantLink setParentAttribute(String parentAttribute) {
		this.parentAttribute = parentAttribute;
		return this;
	}

	/**
	 * Getter to the name of child variable
	 * @return
	 */
	@Override
	public String getChild() {
		return child;
	}
	
	/**
	 * Setter to the name of child variable
	 * @param child
	 */
	public SignificantLink setChild(String child) {
		this.child = child;
		return this;
	}

	/**
	 * Getter to the name of child attribute/dimension
	 * @return
	 */
	public String getChildAttribute() {
		return childAttribute;
	}
	
	/**
	 * Setter to the name of child attribute/dimension
	 * @param childAttribute
	 */
	public SignificantLink setChildAttribute(String childAttribute) {
		this.childAttribute = childAttribute;
		return this;
	}

	/**
	 * Getter to the lag of causal link
	 * @return
	 */
	public int getLag() {
		return lag;
	}
	
	/**
	 * Setter to the lag of causal link
	 * @param lag
	 */
	public SignificantLink setLag(int lag) {
		this.lag = lag;
		return this;
	}

	/**
	 * Getter to the p value of statistical significance of the causal link
	 * @return
	 */
	public double getPValue() {
		return pValue;
	}
	
	/**
	 * Setter to the p value of statistical significance of the causal link
	 * @param pValue
	 */
	public SignificantLink setPvalue(double pValue) {
		// Spelled setPvalue, while the getter is getPValue.
		this.pValue = pValue;
		return this;
	}

	/**
	 * Getter to the value of causal link
	 * @return
	 */
	@Override
	public double getValue() {
		return value;
	}
	
	/**
	 * Setter to the value of causal link
	 * @param value
	 */
	public SignificantLink setValue(double value) {
		this.value = value;
		return this;
	}

	@Override
	public String toString() {
		// Unlike the base, this string starts with the class name and adds attributes, lag and
		// p-value.
		return "SignificantLink [parent=" + parent + ", parentAttribute=" + parentAttribute + ", child=" + child
				+ ", childAttribute=" + childAttribute + ", lag=" + lag + ", pValue=" + pValue + ", value=" + value
				+ "]";
	}


}
