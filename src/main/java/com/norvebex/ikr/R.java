package com.norvebex.ikr;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int cute_ball_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int loginbackground=0x7f020003;
        public static final int sid_logo=0x7f020004;
        public static final int splash_image=0x7f020005;
    }
    public static final class id {
        public static final int FindButton=0x7f0a0006;
        public static final int GradeEditText=0x7f0a0004;
        public static final int GradeTextView=0x7f0a0005;
        public static final int IDEditText=0x7f0a0000;
        public static final int IDTextView=0x7f0a0001;
        public static final int NameEditText=0x7f0a0003;
        public static final int NameTextView=0x7f0a0002;
        public static final int NewRoomEditText=0x7f0a0008;
        public static final int RoomTextView=0x7f0a0007;
        public static final int action_settings=0x7f0a0009;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int splash=0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int nfc_tech_filter=0x7f050000;
    }
}
