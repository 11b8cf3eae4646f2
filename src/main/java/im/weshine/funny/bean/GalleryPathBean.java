/*
 * Holder for one folder: its name, a cover image path and an item count.
 */
package im.weshine.funny.bean;

import java.io.Serializable;

public class GalleryPathBean implements Serializable {

    public String folderName;
    
    public String coverPath;
    
    public int count ;

}
