/*
 * A serializable record of one song's id, title, artist, url, size and time.
 */
package com.mivato;

import java.io.Serializable;

class AudioInfo implements Serializable {
    private static final long serialVersionUID = 1234123582252L;
    int songID;
    String title;
    String artist;
    String url;
    long size;
    long time;

}
