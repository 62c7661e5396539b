/*
 * Holds the fields of one downloaded zip record. ZipPatchRunnable uses only name, joining it to
 * the zip directory and matching it against zip_system_Name.
 */
package com.valberen.sau.patch;

public class ZipPatchInfo {

	public String newVer;
	public String name;
	public int downloadedSize;
	public String downloadedMd5;
	public int updateTime;
	public String zipName;


	@Override
	public String toString() {
		return  " newVer:" + newVer +
        		" name:" + name +
                " downloadedSize:" + downloadedSize +
                " downloadedMd5:" + downloadedMd5 +
                " updateTime:" + updateTime +
                " zipName:" + zipName;
	}
}
