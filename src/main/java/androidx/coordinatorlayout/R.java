package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f04016c;

    public static int keylines = 0x7f040287;

    public static int layout_anchor = 0x7f040292;

    public static int layout_anchorGravity = 0x7f040293;

    public static int layout_behavior = 0x7f040294;

    public static int layout_dodgeInsetEdges = 0x7f0402c5;

    public static int layout_insetEdge = 0x7f0402cf;

    public static int layout_keyline = 0x7f0402d0;

    public static int statusBarBackground = 0x7f04049f;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f090074;

    public static int end = 0x7f0900f3;

    public static int left = 0x7f09014e;

    public static int none = 0x7f0901d6;

    public static int right = 0x7f090201;

    public static int start = 0x7f09025c;

    public static int top = 0x7f0902a5;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f1304ad;

    private style() {}
  }

  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0x0;

    public static int CoordinatorLayout_Layout_layout_anchor = 0x1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x2;

    public static int CoordinatorLayout_Layout_layout_behavior = 0x3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 0x5;

    public static int CoordinatorLayout_Layout_layout_keyline = 0x6;

    public static int CoordinatorLayout_keylines = 0x0;

    public static int CoordinatorLayout_statusBarBackground = 0x1;

    public static int[] CoordinatorLayout = {
      0x7f040287, 0x7f04049f
    };

    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f040292, 0x7f040293, 0x7f040294,
      0x7f0402c5, 0x7f0402cf, 0x7f0402d0
    };

    private styleable() {}
  }
}
