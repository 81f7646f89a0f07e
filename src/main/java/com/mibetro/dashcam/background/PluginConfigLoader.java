/*
 * Parses an XML plugin configuration stream into one PluginConfigs object and hands it to callers
 * on any thread, blocking them until it exists. getInstance creates a single loader per process
 * that holds the application context. applyConfig runs parseConfigs only while no configs are
 * held, logs the result as JSON and then opens a one-shot latch. getConfigs waits on that latch,
 * so no caller sees configs before the first applyConfig succeeds. parseConfigs walks pull-parser
 * events, filling an Interfaces block and one ParamList per known list element, and attaches each
 * to the result when its closing tag arrives.
 */
package com.mibetro.dashcam.background;

import android.content.Context;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.midrive.base.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginConfigLoader {

    private Context context;
    /**
     * One-shot gate with a count of one, released by applyConfig after the first parse. Once
     * released, getConfigs returns at once; if parsing throws before countDown, waiting callers
     * stay blocked.
     */
    private CountDownLatch configLatch = new CountDownLatch(1);
    private static PluginConfigLoader instance;

    private final static String tag = "e";

    /**
     * Stays null until the first applyConfig completes its parse; after that it is never replaced.
     */
    private PluginConfigs configs;

    /**
     * Synchronized so that concurrent first calls create only one loader; the context passed on
     * later calls is ignored.
     */
    public static synchronized PluginConfigLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginConfigLoader(context);
        }
        return instance;
    }

    private PluginConfigLoader(Context context) {
        // The application context is kept rather than the caller's context, so the process-wide
        // singleton does not pin an Activity.
        this.context = context.getApplicationContext();
    }

    public void applyConfig(InputStream is) throws XmlPullParserException, IOException {
        // Only the first call reads its stream; streams passed on later calls are left unread.
        if (configs == null) {
            configs = parseConfigs(is);
            Logger.log(tag, "applyConfig::" + JSON.toJSONString(configs));
            // Releases every thread blocked in getConfigs; it runs only after parsing and logging
            // have both finished without an exception.
            configLatch.countDown();
        }
    }

    /**
     * Blocks until {@link #applyConfig(InputStream)} has parsed the configuration.
     */
    public PluginConfigs getConfigs() {
        try {
            configLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so the caller can see it; in this path configs may still
            // be null.
            Thread.currentThread().interrupt();
        }
        return configs;
    }

    public PluginConfigs parseConfigs(InputStream is) throws XmlPullParserException, IOException {
        // Working state for the event loop: interfaces and paramList hold the block currently open
        // and are null between blocks.
        PluginConfigs configs = null;
        PluginConfigs.Interfaces interfaces = null;
        PluginConfigs.ParamList paramList = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        // Right after setInput the parser sits on START_DOCUMENT, so the first loop pass creates
        // the PluginConfigs that later END_TAG branches write into.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    configs = new PluginConfigs();
                    break;
                case XmlPullParser.START_TAG:
                    // host and backup-host are recorded only while an interfaces block is open;
                    // the same tags outside one are skipped.
                    if (parser.getName().equals("interfaces")) {
                        interfaces = new PluginConfigs.Interfaces();
                    } else if (parser.getName().equals("host")) {
                        if (interfaces != null) {
                            // Steps from the start tag to the element's content so that getText
                            // returns the text between the tags.
                            parser.next();
                            interfaces.host = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-host")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.backupHost = parser.getText();
                        }
                    } else if (parser.getName().equals("midrv1-param-list")) {
                        // Every one of the ten list tags starts a fresh ParamList in the same way;
                        // only its closing tag decides which configs field receives it.
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("midrv2-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiDashCam-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("MJMirrorDashCam-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiHisiDashCam-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiHisiMirrorDashCam-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiHisiDashCam2-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiDashCam1s-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiLowCostDown-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("maiStreamMedia-param-list")) {
                        paramList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("param")) {
                        if (paramList != null) {
                            // Attributes are read by position, not by name: the first is the key
                            // and the second is the value. For example, a param whose first
                            // attribute is h5Faq stores its second attribute in paramList.h5Faq;
                            // keys that match none of the six names are dropped.
                            String key = parser.getAttributeValue(0);
                            String value = parser.getAttributeValue(1);
                            if (key.equals("h5UsingSkills")) {
                                paramList.h5UsingSkills = value;
                            } else if (key.equals("h5Instruction")) {
                                paramList.h5Instruction = value;
                            } else if (key.equals("h5InstallGuide")) {
                                paramList.h5InstallGuide = value;
                            } else if (key.equals("h5Faq")) {
                                paramList.h5Faq = value;
                            } else if (key.equals("h5WifiHelp")) {
                                paramList.h5WifiHelp = value;
                            } else if (key.equals("h5UserGuide")) {
                                paramList.h5UserGuide = value;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // A closing tag moves the finished object into configs and clears the local,
                    // so later host or param tags outside any block are ignored.
                    if (parser.getName().equals("interfaces")) {
                        configs.interfaces = interfaces;
                        interfaces = null;
                    } else if (parser.getName().equals("midrv1-param-list")) {
                        configs.midrv1ParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("midrv2-param-list")) {
                        configs.midrv2ParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiDashCam-param-list")) {
                        // Tag names and field names differ here, e.g. maiDashCam-param-list is
                        // stored in _70maiParamList; both sides must be changed together.
                        configs._70maiParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("MJMirrorDashCam-param-list")) {
                        configs.MJMirrorParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiHisiDashCam-param-list")) {
                        configs._70maiHisiParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiHisiMirrorDashCam-param-list")) {
                        configs._70maiHisiMirrorParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiHisiDashCam2-param-list")) {
                        configs._70maiHisi2ParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiDashCam1s-param-list")) {
                        configs._70mai1sParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiLowCostDown-param-list")) {
                        configs._70maiLowCostDownParamList = paramList;
                        paramList = null;
                    } else if (parser.getName().equals("maiStreamMedia-param-list")) {
                        configs._70maiStreamMediaParamList = paramList;
                        paramList = null;
                    }
                    break;
            }
            // Advances to the next event; the loop ends on END_DOCUMENT.
            eventType = parser.next();
        }
        return configs;
    }

}
