/*
 * Holds one profile extension entry as five strings and serves as its own ExtensionVO. Data comes
 * in from a wire object through fromLCVO or from any ExtensionVO through fromVO. It goes out
 * through toLCVO, which builds a fresh wire object, or through toVO, which hands back this same
 * instance.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileExtensionVO;

public class Extension
    implements ExtensionVO {
    public String application;
    public String key;
    public String value;
    public String type;
    public String accountCode;

    /**
     * Leaves all five fields null, and because it is package-private, only code in this package
     * can construct one.
     */
    Extension() {
        super();
    }

    Extension(Extension extension) {
        this.application = extension.application;
        this.key = extension.key;
        this.value = extension.value;
        this.type = extension.type;
        this.accountCode = extension.accountCode;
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

    @Override
    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    @Override
    public String getAccountCode() {
        return this.accountCode;
    }

    /**
     * Maps keyName, keyValue and keyType to key, value and type, and overwrites every field, nulls
     * included.
     */
    public void fromLCVO(LCProfileExtensionVO ext) {
        this.application = ext.getApplication();
        this.key = ext.getKeyName();
        this.value = ext.getKeyValue();
        this.type = ext.getKeyType();
        this.accountCode = ext.getAccountCode();
    }

    /**
     * Reverses the mapping of fromLCVO into a new wire object on each call.
     */
    public LCProfileExtensionVO toLCVO() {
        LCProfileExtensionVO vo = new LCProfileExtensionVO();
        vo.setApplication(this.application);
        vo.setKeyName(this.key);
        vo.setKeyValue(this.value);
        vo.setKeyType(this.type);
        vo.setAccountCode(this.accountCode);
        return vo;
    }

    public void fromVO(ExtensionVO ext) {
        this.application = ext.getApplication();
        this.key = ext.getKey();
        this.value = ext.getValue();
        this.type = ext.getType();
        this.accountCode = ext.getAccountCode();
    }

    /**
     * Returns this instance rather than a copy, so setters called on the result change this
     * entity.
     */
    public ExtensionVO toVO() {
        return this;
    }

}
