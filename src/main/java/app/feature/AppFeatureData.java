/*
 * One cached app-feature row; AppFeatureQuery copies rowId, featureName, parameters and jsonStr
 * into the _id, featurename, parameters and lists columns.
 */
package app.feature;

public final class AppFeatureData {

	public Integer rowId;

	public String featureName;
	public String parameters;

	public String jsonStr;

	@Override
	public final String toString() {
		return "AppFeatureData{_id='" + this.rowId + "'" +
				"featureName='" + this.featureName + "', " +
				"parameters='" + this.parameters + "', " +
				"jasonStr='" + this.jsonStr + "'}";
	}
}
