/*
 * Reads plugin configuration from an XML stream once and shares it across the process as a lazily
 * created singleton. applyConfig parses the stream through parseConfigs and then opens a one-shot
 * latch; getConfigs waits on that latch, so callers on any thread block until a config has been
 * applied. parseConfigs walks pull-parser events, collects host entries into an Interfaces object
 * and param entries into a ParamList for each of seven list tags, and attaches each object to the
 * result when its closing tag arrives.
 */
package com.mibetro.smartmirror.config;

import android.content.Context;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.model.PluginConfigs;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginConfigLoader {

    private static final String TAG = "d";

    private static PluginConfigLoader instance;

    /**
     * Count of one: opened by the first applyConfig that parses without throwing, after which
     * await returns at once.
     */
    private CountDownLatch configsLatch = new CountDownLatch(1);

    private PluginConfigs configs;

    private Context appContext;

    /**
     * The context is used only on the first call; later calls get the existing instance whatever
     * they pass.
     */
    public static synchronized PluginConfigLoader getInstance(Context context){
        if(instance == null){
            instance = new PluginConfigLoader(context);
        }
        return instance;
    }

    private PluginConfigLoader(Context context){
        // Holds the application context, so the singleton does not keep any caller's activity
        // alive.
        appContext = context.getApplicationContext();
    }

    public void applyConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // Only the first successful parse is kept; a parse that throws leaves configs null and the
        // latch closed, so a later call can try again.
        if(configs == null) {
            configs = parseConfigs(inputStream);
            Logger.debug(TAG, "applyConfig::" + JSON.toJSONString(configs));
            configsLatch.countDown();
        }
    }

    // Blocks until applyConfig has run
    public PluginConfigs getConfigs(){
        try {
            configsLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return configs;
    }

    /**
     * Builds a new PluginConfigs from the stream without reading or setting this object's fields.
     */
    public PluginConfigs parseConfigs(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser(); //Get a XmlPullParser object
        parser.setInput(inputStream, "UTF-8");
        // Right after setInput the event is START_DOCUMENT, so configs exists before any END_TAG
        // branch assigns to it.
        int eventType = parser.getEventType();//Get the event type
        PluginConfigs configs = null;
        PluginConfigs.Interfaces interfaces = null;
        PluginConfigs.ParamList mParamList = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    configs = new PluginConfigs();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("interfaces")) {
                        interfaces = new PluginConfigs.Interfaces();
                    } else if (parser.getName().equals("host")) {
                        // Host tags outside an interfaces element are ignored.
                        if (interfaces != null) {
                            // Moves onto the element's text so getText returns its content; the
                            // loop's own next() then continues from there.
                            parser.next();
                            interfaces.host = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-host")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.backupHost = parser.getText();
                        }
                    } else if (parser.getName().equals("resource-host")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.resourceHost = parser.getText();
                        }
                    } else if (parser.getName().equals("param-list")) {
                        // Each of the seven list tags starts a fresh ParamList in the one shared
                        // variable, so a list tag nested inside another would replace the outer
                        // one.
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai2-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai3-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai4-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai5-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("_70mai6-param-list")) {
                        mParamList = new PluginConfigs.ParamList();
                    } else if (parser.getName().equals("param")) {
                        if (null != mParamList) {
                            // The key and value are read by position, first and second attribute,
                            // not by attribute name; unknown keys are skipped.
                            String keyVal = parser.getAttributeValue(0);
                            String val = parser.getAttributeValue(1);
                            if (keyVal.equals("h5MobileData")) {
                                mParamList.h5MobileData = val;
                            } else if (keyVal.equals("h5TripList")) {
                                mParamList.h5TripList = val;
                            } else if (keyVal.equals("h5Trip")) {
                                mParamList.h5Trip = val;
                            } else if (keyVal.equals("h5MobileDataNonOfficial")) {
                                mParamList.h5MobileDataNonOfficial = val;
                            } else if (keyVal.equals("h5MobileDataNonActive")) {
                                mParamList.h5MobileDataNonActive = val;
                            } else if (keyVal.equals("h5MobileAuthNonOffical")) {
                                mParamList.h5MobileAuthNonOffical = val;
                            } else if (keyVal.equals("h5MobileAuthNonActive")) {
                                mParamList.h5MobileAuthNonActive = val;
                            } else if (keyVal.equals("wechatPickupUrl")) {
                                mParamList.wechatPickupUrl = val;
                            } else if (keyVal.equals("wifiHelpPage")) {
                                mParamList.wifiHelpPage = val;
                            } else if (keyVal.equals("deviceHelpPage")) {
                                mParamList.deviceHelpPage = val;
                            } else if (keyVal.equals("h5SimRealnameAuth")) {
                                mParamList.h5SimRealnameAuth = val;
                            } else if (keyVal.equals("h5MobileDataNoSim")) {
                                mParamList.h5MobileDataNoSim = val;
                            } else if (keyVal.equals("wifiOpenHelpPage")) {
                                mParamList.wifiOpenHelpPage = val;
                            } else if (keyVal.equals("wifiPWDHelpPage")) {
                                mParamList.wifiPWDHelpPage = val;
                            } else if (keyVal.equals("weixinMinAppJieren")) {
                                mParamList.weixinMinAppJieren = val;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("interfaces")) {
                        // The holder is cleared after it is attached, so later host tags outside
                        // an interfaces element are ignored.
                        configs.interfaces = interfaces;
                        interfaces = null;
                    } else if (parser.getName().equals("param-list")) {
                        // Each closing list tag stores the collected list in its own field and
                        // clears the holder for the next list.
                        configs.paramList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai-param-list")) {
                        configs._70maiParamList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai2-param-list")) {
                        configs._70mai2ParamList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai3-param-list")) {
                        configs._70mai3ParamList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai4-param-list")) {
                        configs._70mai4ParamList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai5-param-list")) {
                        configs._70mai5ParamList = mParamList;
                        mParamList = null;
                    } else if (parser.getName().equals("_70mai6-param-list")) {
                        configs._70mai6ParamList = mParamList;
                        mParamList = null;
                    }
                    break;
                default:
                    break;
            }
            // A tag that matches nothing above still advances here, and END_DOCUMENT ends the
            // loop.
            eventType = parser.next();
        }
        return configs;
    }
}
