/*
 * Holds one profile setting as four public string fields and serves as its own SettingVO, so the
 * same object can be stored and handed to the app. It fills itself from any SettingVO or from the
 * server's wire object, and builds a new wire object on request. Both constructors are
 * package-private, so only code in the entities package creates instances.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberSettingVO;

/**
 * Entity that is also its own SettingVO, like Extension but without an account. The LC mapping
 * renames key, value and type to keyName, keyValue and keyType.
 */
public class Setting
    implements SettingVO {
    public String application;
    public String key;
    public String value;
    public String type;

    Setting() {
        super();
    }

    /**
     * Copies the four references, so the copy shares the same String objects; a null argument
     * throws NullPointerException.
     */
    Setting(Setting setting) {
        this.application = setting.application;
        this.key = setting.key;
        this.value = setting.value;
        this.type = setting.type;
    }

    @Override
    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    public String getApplication() {
        return this.application;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return this.type;
    }

    /**
     * Overwrites all four fields, including with nulls the wire object holds; a null argument
     * throws NullPointerException.
     */
    public void fromLCVO(LCSubscriberSettingVO setting) {
        this.application = setting.getApplication();
        this.key = setting.getKeyName();
        this.value = setting.getKeyValue();
        this.type = setting.getKeyType();
    }

    /**
     * Returns a new wire object on every call, so later changes to it do not reach this entity's
     * fields.
     */
    public LCSubscriberSettingVO toLCVO() {
        LCSubscriberSettingVO vo = new LCSubscriberSettingVO();
        vo.setApplication(this.application);
        vo.setKeyName(this.key);
        vo.setKeyValue(this.value);
        vo.setKeyType(this.type);
        return vo;
    }

    /**
     * Copies field for field through the SettingVO getters, so any implementation, including
     * another Setting, can be the source.
     */
    public void fromVO(SettingVO setting) {
        this.application = setting.getApplication();
        this.key = setting.getKey();
        this.value = setting.getValue();
        this.type = setting.getType();
    }

}
