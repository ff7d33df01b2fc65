/*
 * Maps the four image input sources to short string codes and back.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Image Input Source type.
 */
public enum ImageInputSourceType {

    MAIN_CAMERA("cam1"),
    SUB_CAMERA("cam2"),
    PC("pc"),
    PC_MIX("pcmix");

    private String imageInputSourceType;

    private ImageInputSourceType(String imageInputSourceType) {
        this.imageInputSourceType = imageInputSourceType;
    }

    public String getType() {
        return imageInputSourceType;
    }

    /**
     * Exact, case-sensitive match over the codes; e.g. "cam1" gives MAIN_CAMERA, while "CAM1" or
     * null gives null.
     */
    public static ImageInputSourceType fromString(String type) {
        ImageInputSourceType ret = null;

        for (ImageInputSourceType imageInputType: ImageInputSourceType.values()) {
            if (imageInputType.getType().equals(type)) {
                ret = imageInputType;
                break;
            }
        }

        return ret;
    }

}
