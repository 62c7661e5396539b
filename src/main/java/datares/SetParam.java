/*
 * Plain holder tying one parameter key and value to a business code.
 */
package datares;

/** One entry of set_param.xml: a parameter set for a resource business code. */
public class SetParam {
    public String code;
    public String paramKey;
    public String paramValue;
}
