/*
 * Carries a stored password hash with its sequence number and mask, copied field by field to and
 * from the LCHashedPasswordVO wire object.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.impl.communications.vo.LCHashedPasswordVO;

public class HashedPassword {
    public int sequence;

    public String mask;

    public String hash;

    public HashedPassword() {
        super();
    }

    public HashedPassword(HashedPassword password) {
        this.sequence = password.sequence;
        this.mask = password.mask;
        this.hash = password.hash;
    }

    /**
     * Overwrites all three fields from the wire object.
     */
    public void fromVO(LCHashedPasswordVO vo) {
        this.sequence = vo.getSequence();
        this.mask = vo.getMask();
        this.hash = vo.getHash();
    }

    /**
     * Builds a new wire object on each call.
     */
    public LCHashedPasswordVO toLCVO() {
        LCHashedPasswordVO vo = new LCHashedPasswordVO();
        vo.setSequence(this.sequence);
        vo.setMask(this.mask);
        vo.setHash(this.hash);
        return vo;
    }

}
