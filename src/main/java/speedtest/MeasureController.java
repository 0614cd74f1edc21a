/*
 * Handle to a measurement started by one of the Speedtest start methods, used to cancel it, poll
 * whether it is running, or wait for it to finish. Those three operations are native, and the
 * proxy is tied to its Go object through a Seq reference number.
 */
package speedtest;

import go.Seq;

import java.util.Arrays;

public final class MeasureController implements Seq.Proxy {
      static { Speedtest.touch(); }
      
      public final int refnum;
      
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, MeasureController.this);
            return refnum;
            }
      
      public MeasureController() {
            this.refnum = __New();
            Seq.trackGoRef(refnum, this);
            }
      
      public MeasureController(int refnum) {
            this.refnum = refnum;Seq.trackGoRef(refnum, this);
            }
             /**
              * No state is compared, so any two controllers are equal and share one fixed hash
              * code.
              */
             @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof MeasureController)) {
                return false;
            }
            MeasureController that = (MeasureController)o;
            return true;
             }

@Override public int hashCode() {
            return Arrays.hashCode(new Object[] {});
             }

@Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("MeasureController").append("{");
            return b.append("}").toString();
             }

public native void cancel();
            
            public native boolean isRunning();
            
            public native void waitFinish();
            
            private static native int __New();
            }
