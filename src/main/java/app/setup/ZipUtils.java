/*
 * Reads the data_md5.xml description of an extracted zip into an EventCache and checks the
 * extracted files against it. parseDescription puts each file path and md5 into the cache's data
 * map and a reboot_flag value into its version field. checkFileMd5 then recomputes the md5 of each
 * listed file under the extraction folder. SetupHandler calls them in that order and fails the
 * setup if either returns false.
 */
package app.setup;

import android.util.ArrayMap;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import cache.EventCache;

public abstract class ZipUtils {

    /**
     * Each key in eventCache.data is a path relative to dir and its value the expected md5.
     * Returns false at the first missing file, unreadable digest or mismatch, and true for an
     * empty map.
     */
    public static boolean checkFileMd5(String dir, EventCache eventCache) {
        // The key set is copied into a list first, so the loop runs over a snapshot of the map's
        // keys.
        for (String path : new ArrayList<>(((ArrayMap<String, String>) eventCache.data).keySet())) {
            File f = new File(androidx.activity.result.TextOutlines.concat(dir, path));
            if (f.exists()) {
                String md5 = SauFileUtil.getInstance().md5Of(f);
                if (md5 == null) {
                    Logger.logWarnC("SAUApplication", "check md5 file is null: " + path);
                    return false;
                }
                Logger.logWarnC("SAUApplication", "check md5 path =  " + path + " md5 = " + md5);
                // The comparison is exact and case-sensitive, so md5Of and the description must
                // use the same hex letter case.
                if (!md5.equals(((ArrayMap) eventCache.data).get(path))) {
                    Logger.logWarnC("SAUApplication", "check md5 not compare path = " + path + " md5 = " + md5);
                    return false;
                }
            } else {
                Logger.logWarnC("SAUApplication", "check md5 file not exist " + path);
                return false;
            }
        }
        return true;
    }

    /**
     * Expected layout:
     * descriotions (or config)
     *      file path="" md5=""
     *      reboot_flag flag="1"
     * */
    public static boolean parseDescription(String descriptionPath, EventCache map) {
        // A missing file or a failed open returns false before the reader exists, so only the
        // parse path reaches the finally block that closes it.
        File f = new File(descriptionPath);
        FileReader r;
        if (!f.exists()) {
            Logger.logWarnC("SAUApplication", "zip description file not exist!!!");
            return false;
        }
        try {
            r = new FileReader(f);
        } catch (FileNotFoundException e) {
            Logger.logWarnC("SAUApplication", "zip couldn't find or open permissions file " + f);
            return false;
        }
        Logger.logInfoZ("SAUApplication", "zip start parse description");
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(r);
            // The outer loop skips events until the first start tag. Reaching the document end
            // first throws No start tag found, which the catch turns into false.
            while (true) {
                int next = pullParser.next();
                if (next == XmlPullParser.START_TAG
                        || next == XmlPullParser.END_DOCUMENT) {
                    if (next != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException("No start tag found");
                    }
                    String name;
                    // The root element must be named descriotions or config. Any other root stops
                    // parsing with false.
                    if (!pullParser.getName().equals("descriotions") && !pullParser.getName().equals("config")) {
                        throw new XmlPullParserException("Unexpected start tag in " + f + ": found " + pullParser.getName() + ", expected 'permissions' or 'config'");
                    }
                    // After the root, only start tags are acted on. Text and end tags are passed
                    // over, and true is returned at the document end.
                    while(true) {
                        next = pullParser.next();
                        if (next == XmlPullParser.START_TAG || next == XmlPullParser.END_DOCUMENT) {
                            if (pullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                return true;
                            }
                            name = pullParser.getName();
                            if ("file".equals(name)) {
                                String path = pullParser.getAttributeValue(null, "path");
                                String md5 = pullParser.getAttributeValue(null, "md5");
                                // A file entry missing path or md5 is logged and ignored rather
                                // than failing the parse. A repeated path overwrites the earlier
                                // md5.
                                if (path == null) {
                                    Logger.logWarnC("SAUApplication", "zip < file> without path in " + f + " at " + pullParser.getPositionDescription());
                                } else if (md5 == null) {
                                    Logger.logWarnC("SAUApplication", "zip <library> without file in " + f + " at " + pullParser.getPositionDescription());
                                } else {
                                    Logger.logInfoZ("SAUApplication", "zip save file info path = " + path + " md5 = " + md5);
                                    ((ArrayMap) map.data).put(path, md5);
                                }
                                skipToEndTag(pullParser);
                            } else if (!"reboot_flag".equals(name)) {
                                skipToEndTag(pullParser);
                            } else {
                                String flag = pullParser.getAttributeValue(null, "flag");
                                if (flag == null) {
                                    // map.version holds the reboot_flag value. A reboot_flag
                                    // without the attribute resets it to 0, and a later
                                    // reboot_flag overrides an earlier one.
                                    map.version = 0;
                                    Logger.logWarnC("SAUApplication", "zip <reboot_flag> without package in " + f + " at " + pullParser.getPositionDescription());
                                } else {
                                    Logger.logC("SAUApplication", "zip save reboot_flag info: " + flag);
                                    map.version = Integer.parseInt(flag);
                                }
                                skipToEndTag(pullParser);
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Logger.logWarnC("SAUApplication", "zip exception parsing permissions." + e);
            return false;
        } catch (IOException e2) {
            Logger.logWarnC("SAUApplication", "zip exception parsing permissions." + e2);
            return false;
        } finally {
            // Closes the reader on every exit from the try block, including the true return.
            IoUtils.closeQuietly(r);
        }
    }

    // Skip to the matching close tag for the current open tag
    public static void skipToEndTag(XmlPullParser xml) throws IOException, XmlPullParserException {
        // getDepth at an end tag equals the depth of its start tag, so the loop stops at the end
        // tag of the element that was current. Example: at a file tag with depth 2, a nested empty
        // element gives an end tag at depth 3 and the loop continues, then the file end tag at
        // depth 2 stops it. A self-closing file tag stops it at once.
        int startDepth = xml.getDepth();
        int type;
        do {
            type = xml.next();
        } while (type != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || xml.getDepth() > startDepth));
    }
}
