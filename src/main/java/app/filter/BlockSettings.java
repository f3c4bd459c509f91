/*
 * Holds a device's host, password and name together with three block schedules, for the phone, the
 * browser and apps, each mapping a key to a list of Integer values. toString renders the host, the
 * password and then each schedule in turn; deviceName and modified are not printed.
 */
package app.filter;

import filter.model.ServerSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BlockSettings implements ServerSettings {

    /** ホスト */
    public String host;
    /** パスワード */
    public String password;
    /** 端末名 */
    public String deviceName;
    /** 端末制限スケジュール */
    public HashMap phoneSchedule = new HashMap<String, List>();
    /** ブラウザ制限スケジュール */
    public Map browserSchedule = new HashMap<String, List>();
    /** アプリ制限スケジュール */
    public Map appSchedule = new HashMap<String, List>();
    /** 変更があるか否か */
    public boolean modified = false;

  /**
   * Each schedule prints its header and then one block per key, in HashMap iteration order, which
   * is unspecified; an empty map prints only the header.
   */
  @Override
  public final String toString() {
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("Host:").append("\n");
      stringbuffer.append(" " + host + "\n");
      stringbuffer.append("Password:").append("\n");
      stringbuffer.append(" " + password + "\n");

      Map hashmap = phoneSchedule;
      List list;
      stringbuffer.append("Phone Block Schedule:").append("\n");
      // For a key K with list [8, 22], the block is " Week:\n K\n Time:\n 8,22,\n", with the
      // closing newline added by this loop's update step.
      for(Iterator it = hashmap.keySet().iterator(); it.hasNext(); stringbuffer.append("\n")) {
          Object s = it.next();
          // A null list for a key throws NullPointerException, and a non-Integer element throws
          // ClassCastException at the cast below.
          list = (List)hashmap.get(s);
          stringbuffer.append(" " + "Week:").append("\n");
          stringbuffer.append(" " + s+ "\n");
          stringbuffer.append(" " + "Time:").append("\n ");
          // The comma is appended after every value, including the last, so each time line ends
          // with a comma.
          for(Iterator iterator1 = list.iterator(); iterator1.hasNext(); stringbuffer.append(",")) {
              Integer integer = (Integer)iterator1.next();
              stringbuffer.append(integer);
          }

      }


      // The same local variable is reused to walk each schedule in turn, so the three loops differ
      // only in which map they read.
      hashmap = browserSchedule;
   stringbuffer.append("Browser Block Schedule:").append("\n");
      for(Iterator it = hashmap.keySet().iterator(); it.hasNext(); stringbuffer.append("\n")) {
          Object s = it.next();
          list = (List)hashmap.get(s);
          stringbuffer.append(" " + "Week:").append("\n");
          stringbuffer.append(" " + s + "\n");
          stringbuffer.append(" " + "Time:").append("\n ");
          for(Iterator iterator1 = list.iterator(); iterator1.hasNext(); stringbuffer.append(",")) {
              Integer integer = (Integer)iterator1.next();
              stringbuffer.append(integer);
          }

      }
      hashmap = appSchedule;
      stringbuffer.append("Application Block Schedule:").append("\n");
      for(Iterator iterator2 = hashmap.keySet().iterator(); iterator2.hasNext(); stringbuffer.append("\n")) {
          Object s2 = iterator2.next();
          list = (List)hashmap.get(s2);
          stringbuffer.append(" " + "Week:").append("\n");
          stringbuffer.append(" " + s2 + "\n");
          stringbuffer.append(" " + "Time:").append("\n ");
          for(Iterator iterator3 = list.iterator(); iterator3.hasNext(); stringbuffer.append(",")) {
              Integer integer = (Integer)iterator3.next();
              stringbuffer.append(integer);
          }

      }

      return stringbuffer.toString();
  }
}
