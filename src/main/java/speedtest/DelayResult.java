/*
 * Java proxy for a Go-side record holding a node index and its measured delay. Every field access
 * goes through native getters and setters, and the proxy is tied to its Go object by a reference
 * number registered with Seq. Loading the class first forces Speedtest's native initialization.
 */
package speedtest;

import go.Seq;

import java.util.Arrays;

public final class DelayResult implements Seq.Proxy {
      static { Speedtest.touch(); }
      
      /**
       * Seq handle that names the Go object behind this proxy; incRefnum adds a Go reference and
       * returns it.
       */
      public final int refnum;
      
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, DelayResult.this);
            return refnum;
            }
      
      /**
       * Allocates a fresh Go object through __New and registers this proxy under its handle.
       */
      public DelayResult() {
            this.refnum = __New();
            Seq.trackGoRef(refnum, this);
            }
      
      /**
       * Wraps an existing Go handle without allocating a new object.
       */
      public DelayResult(int refnum) {
            this.refnum = refnum;Seq.trackGoRef(refnum, this);
            }
             /**
              * Equality compares field values read through native calls, not handles, so two
              * distinct Go records with the same index and delay are equal.
              */
             @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof DelayResult)) {
                return false;
            }
            DelayResult that = (DelayResult)o;
            if (this.getIndex() != that.getIndex()) {
                return false;
            } else if (this.getDelay() != that.getDelay()) {
                return false;
            }
            return true;
             }

/**
 * Hashes the same two values that equals compares, keeping the two consistent.
 */
@Override public int hashCode() {
            return Arrays.hashCode(new Object[] {this.getIndex(), this.getDelay()});
             }

@Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("DelayResult").append("{");
            b.append("Index:").append(getIndex()).append(",");
            b.append("Delay:").append(getDelay()).append(",");
            return b.append("}").toString();
             }

public native long getIndex();
            
            public native void setIndex(long v);
            
            public native long getDelay();
            
            public native void setDelay(long v);
            
            private static native int __New();
            }
