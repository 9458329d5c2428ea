package org.xmlrpc;

public final class R {
      public static final class anim {
            public static int push_left_in = 0x7f040000;
            public static int push_left_out = 0x7f040001;
      }
      public static final class attr {
      }
      public static final class drawable {
            public static int android = 0x7f020000;
            public static int back = 0x7f020001;
            public static int error = 0x7f020002;
            public static int frame = 0x7f020003;
      }
      public static final class id {
            public static int params = 0x7f060004;
            public static int status = 0x7f060000;
            public static int tests = 0x7f060002;
            public static int text_result = 0x7f060001;
            public static int title = 0x7f060003;
      }
      public static final class layout {
            public static int main = 0x7f030000;
            public static int test = 0x7f030001;
            public static int text_view = 0x7f030002;
      }
      public static final class string {
            public static int app_name = 0x7f050000;
      }
}
