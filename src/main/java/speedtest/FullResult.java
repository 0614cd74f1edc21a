/*
 * Java proxy for a Go-side measurement record holding index, delay, IP, country, country code and
 * city. Each getter and setter is native, so every read crosses into Go. The proxy is bound to its
 * Go object by a Seq reference number. Loading the class forces Speedtest's initialization first,
 * and equals, hashCode and toString are all built from the six field values.
 */
package speedtest;

import go.Seq;

import java.util.Arrays;

public final class FullResult implements Seq.Proxy {
      static { Speedtest.touch(); }
      
      /**
       * Seq handle for the Go object; incRefnum adds a Go reference before returning it.
       */
      public final int refnum;
      
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, FullResult.this);
            return refnum;
            }
      
      /**
       * Creates a new Go record through __New and registers this proxy for its handle.
       */
      public FullResult() {
            this.refnum = __New();
            Seq.trackGoRef(refnum, this);
            }
      
      /**
       * Adopts a handle the Go side already created.
       */
      public FullResult(int refnum) {
            this.refnum = refnum;Seq.trackGoRef(refnum, this);
            }
             /**
              * Compares values, not handles: two proxies match only if all six fields are equal.
              */
             @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof FullResult)) {
                return false;
            }
            FullResult that = (FullResult)o;
            if (this.getIndex() != that.getIndex()) {
                return false;
            } else if (this.getDelay() != that.getDelay()) {
                return false;
            } else if (this.getIP() == null ? that.getIP() != null : !this.getIP().equals(that.getIP())) {
                return false;
            } else if (this.getCountry() == null ? that.getCountry() != null : !this.getCountry().equals(that.getCountry())) {
                return false;
            } else if (this.getCountryCode() == null ? that.getCountryCode() != null : !this.getCountryCode().equals(that.getCountryCode())) {
                return false;
            } else if (this.getCity() == null ? that.getCity() != null : !this.getCity().equals(that.getCity())) {
                return false;
            }
            return true;
             }

/**
 * Hashes the same six values that equals compares.
 */
@Override public int hashCode() {
            return Arrays.hashCode(new Object[] {this.getIndex(), this.getDelay(), this.getIP(), this.getCountry(), this.getCountryCode(), this.getCity()});
             }

/**
 * Example: index 3, delay 150 and all strings null give
 * "FullResult{Index:3,Delay:150,IP:null,Country:null,CountryCode:null,City:null,}", with a
 * trailing comma before the brace.
 */
@Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("FullResult").append("{");
            b.append("Index:").append(getIndex()).append(",");
            b.append("Delay:").append(getDelay()).append(",");
            b.append("IP:").append(getIP()).append(",");
            b.append("Country:").append(getCountry()).append(",");
            b.append("CountryCode:").append(getCountryCode()).append(",");
            b.append("City:").append(getCity()).append(",");
            return b.append("}").toString();
             }

public native long getIndex();
            
            public native void setIndex(long v);
            
            public native long getDelay();
            
            public native void setDelay(long v);
            
            public native String getIP();
            
            public native void setIP(String v);
            
            public native String getCountry();
            
            public native void setCountry(String v);
            
            public native String getCountryCode();
            
            public native void setCountryCode(String v);
            
            public native String getCity();
            
            public native void setCity(String v);
            
            private static native int __New();
            }
