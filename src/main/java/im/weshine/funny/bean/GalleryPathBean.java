package im.weshine.funny.bean;

import java.io.Serializable;

public class GalleryPathBean implements Serializable {

    public String path;
    
    public String folderName;
    
    public int count ;

}
