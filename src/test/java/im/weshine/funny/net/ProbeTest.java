package im.weshine.funny.net;
import org.junit.Test;
import org.junit.runner.RunWith;
import im.weshine.funny.start.DeviceRunner;
@RunWith(DeviceRunner.class)
public class ProbeTest {
  @Test public void t() { System.out.println("NOW " + System.currentTimeMillis() + " " + new java.util.Date()); }
}
