/*
 * Builds the content object of a forwarded command. It is either an adjustment carrying target,
 * code and value, or a speed-grade change under CODE_FORWARD_DYNAMIC_SPEED. Fields that a factory
 * does not set stay null.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.net.SyrerixProtocol;

import java.io.Serializable;

public class SyrerixContentBean implements Serializable {

    @JSONField(name = "devTarget")
    public String devTarget;

    @JSONField(name = "code")
    public Integer code;

    @JSONField(name = "adjust")
    public Integer adjust;

    @JSONField(name = "speedGrade")
    public Integer speedGrade;


    public static SyrerixContentBean NewAdjustContentBean(String target, int code, Integer adjust) {
        SyrerixContentBean contentBean = new SyrerixContentBean();
        contentBean.devTarget = target;
        contentBean.code = code;
        contentBean.adjust = adjust;
        return contentBean;
    }

    /**
     * Leaves devTarget and adjust null; by default fastjson omits null fields from its output.
     */
    public static SyrerixContentBean NewSpeedGradeContentBean(int speedGrade) {
        SyrerixContentBean contentBean = new SyrerixContentBean();
        contentBean.code = SyrerixProtocol.CODE_FORWARD_DYNAMIC_SPEED;
        contentBean.speedGrade = speedGrade;
        return contentBean;
    }
}
