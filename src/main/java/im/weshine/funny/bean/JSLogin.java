/*
 * Empty serializable type with no fields.
 */
package im.weshine.funny.bean;

import java.io.Serializable;

public class JSLogin implements Serializable {
}
