package com.renvevex.libballyhooj.model;

/**
 *        This interface serves entities that have a token.
 */
public interface HasToken {

    /**
     * @return This entity's token
     */
    public String getToken();


}
