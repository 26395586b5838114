/*
 * MIME type strings for shared content, with wildcards for audio, video, image and any file.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ShareContentType {
    String TEXT = "text/plain";
    String AUDIO = "audio/*";
    String VIDEO = "video/*";
    String IMAGE = "image/*";
    String FILE = "*/*";
}
