/*
 * Loads a whole XML file into memory and walks it with an Android pull parser as UTF-8. One method
 * collects the text of every string element in document order. The other starts from the device
 * IMEI and returns instead the text of a string element whose first attribute is IMEI_DENGTA.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.util.Xml
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * 读取 xml 的一些东西
 */
object XmlUtils {
    /**
     * 读取所有 string 节点的文本
     */
    fun readStringResources(path: String): List<String> {
        val list = mutableListOf<String>()
        // A missing or unreadable file makes readBytes throw, and nothing here catches it.
        val file = File(path)
        val inputStream = file.readBytes().inputStream()
        val parser = Xml.newPullParser()
        parser.setInput(inputStream,"UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG){
                if(parser.name == "string"){
                    // nextText moves the parser to the matching end tag, so the following next()
                    // continues after this element. It throws if the element has child tags.
                    val name = parser.nextText()
                    list.add(name)
                }
            }
            eventType = parser.next()//get next position
        }
        return list
    }

    /**
     * 获取IMEI
     */
    fun readImei(ctx:Context,path: String):String{
        var imei = DeviceInfo.getImei(ctx)
        val file = File(path)
        val inputStream = file.readBytes().inputStream()
        val parser = Xml.newPullParser()
        parser.setInput(inputStream,"UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG){
                // Only the first attribute is compared, whatever its name. When several elements
                // match, the last one's text is returned.
                if(parser.name == "string" && parser.getAttributeValue(0) == "IMEI_DENGTA" ){
                    imei =  parser.nextText()
                }
            }
            eventType = parser.next()//get next position
        }
        return imei
    }
}
