package com.pelverex.musicsearch.data.bean;

/**  
 * @Title: FeedbackInfo.java 
 * @Package com.pelverex.musicsearch.data.bean 
 * @Description: 反馈提交信息。 
 */
public class FeedbackInfo {

    /**
     * Plain holder for one feedback submission. It has no parsing or parceling.
     */
    public String contact;            //联系人
    public String createTime;        //请求时间
    public String version;        //版本
    public String words;        //反馈内容
    public String imei;

}
