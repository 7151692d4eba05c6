/*
 * Holds the ribbon as a fixed static table: four tabs, each an array of tools that carry a key,
 * English and Arabic labels and an icon glyph key. Lookups go through tab(), which scans TABS by
 * key and falls back to the first entry. pages() builds on that lookup to count how many four-tool
 * pages a tab needs. The class is never instantiated and all its state is the TABS array, so a
 * tool's position in its tab's array decides which page it lands on.
 */
package com.caldarel.solidedge.core;

/**
 * The ribbon, as data. Four tabs — Draw, Modify, Measure, View — each a set of
 * tools; a page shows four tools and the user pages sideways through them. Icons are glyph
 * keys.
 */
public final class Ribbon {

    /** One tool: a stable key, a label, a glyph key for its icon. */
    public static final class Tool {
        /**
         * The icon key is kept apart from the tool key because a glyph can be shared: Rotate and
         * Scale have their own keys, but Scale and Drawing scale both point at the "scale" glyph.
         */
        public final String key, en, ar, icon;
        public Tool(String key, String en, String ar, String icon) {
            this.key = key; this.en = en; this.ar = ar; this.icon = icon;
        }
        /**
         * Returns the Arabic label when arabic is true and the English one otherwise, with no
         * fallback to the other language if the chosen label is null or empty.
         */
        public String label(boolean arabic) { return arabic ? ar : en; }
    }

    /** One tab: a named set of tools, paged on screen. */
    public final static class Tab {
        public final String key, en, ar;
        /**
         * The array is stored as passed, not copied. Its length is what pages() counts, and any
         * later change to its contents shows through to every reader.
         */
        public final Tool[] tools;
        public Tab(String key, String en, String ar, Tool[] tools) {
            this.key = key; this.en = en; this.ar = ar; this.tools = tools;
        }
        public String label(boolean arabic) { return arabic ? ar : en; }
    }

    /**
     * Private, so the class is used only through its static members and TABS.
     */
    private Ribbon() {}

    /** How many pages a tab spreads over, four tools to a page. */
    public static int pages(String tabKey) {
        Tab t = tab(tabKey);
        // Adding three before the integer division rounds up: Draw's 12 tools give (12+3)/4 = 3
        // pages, Modify's 15 give 18/4 = 4, Measure's 8 give 2 and View's 20 give 5. Math.max
        // keeps an empty tool array at one page. An unknown key counts the pages of the first tab,
        // since tab() falls back to it.
        return t != null ? Math.max(1, (t.tools.length + 3) / 4) : 1;
    }

    /** The tab with this key, or the first tab when none matches. */
    public static Tab tab(String key) {
        // Linear scan where the first match wins. equals is called on the tab's own key, so a null
        // argument matches nothing instead of throwing, and a duplicated tab key would hide the
        // later tab.
        for (Tab t : TABS) if (t.key.equals(key)) return t;
        // Null and unknown keys get the first tab, so callers always receive a usable Tab as long
        // as TABS is not empty.
        return TABS[0];
    }

    /**
     * Order matters twice. TABS[0] is the fallback for tab(). Within each array, the tool at index
     * i sits on page i / 4, so inserting a tool moves every later tool one slot along and can push
     * it onto the next page.
     */
    public static final Tab[] TABS = new Tab[] {
        new Tab("draw", "Draw", "رسم", new Tool[] {
            new Tool("line",     "Line",            "خط",          "line"),
            new Tool("polyline", "Polyline",        "متعدد",       "polyline"),
            new Tool("rect",     "Rectangle",       "مستطيل",      "rect"),
            new Tool("circle",   "Circle",          "دايرة",       "circle"),
            new Tool("circle3p", "3-point circle",  "دايرة ٣ن",   "circle3"),
            new Tool("arc3p",    "3-point arc",     "قوس ٣ن",     "arc3"),
            new Tool("arcC",     "Centre arc",      "قوس بمركز",  "arc"),
            new Tool("polygon",  "Polygon",         "مضلع",        "polygon"),
            new Tool("text",     "Text",            "نص",          "text"),
            new Tool("lineType", "Line type",       "نوع الخط",    "ltype"),
            new Tool("centerMark","Centre mark",    "علامة المركز", "center"),
            new Tool("hatch",    "Hatch",           "تهشير",       "hatch")
        }),

        new Tab("modify", "Modify", "تعديل", new Tool[] {
            new Tool("select",   "Select",          "تحديد",       "select"),
            new Tool("selectAll","Select All",      "تحديد الكل",  "selectAll"),
            new Tool("move",     "Move",            "تحريك",       "move"),
            new Tool("copy",     "Copy",            "نسخ",         "copy"),
            new Tool("rotate",   "Rotate",          "تدوير",       "rotate"),
            new Tool("scale",    "Scale",           "تكبير",       "scale"),
            new Tool("mirror",   "Mirror",          "انعكاس",      "mirror"),
            new Tool("offset",   "Offset",          "إزاحة",       "offset"),
            new Tool("fillet",   "Fillet",          "تدوير ركن",   "fillet"),
            new Tool("chamfer",  "Chamfer",         "شطف",         "chamfer"),
            new Tool("trim",     "Trim",            "قص",          "trim"),
            new Tool("extend",   "Extend",          "تمديد",       "extend"),
            new Tool("patternRect","Rectangular pattern", "نمط مستطيل","patrect"),
            new Tool("patternCirc","Circular pattern",    "نمط دائري", "patcirc"),
            new Tool("delete",   "Delete",          "حذف",         "delete")
        }),

        new Tab("measure", "Measure", "قياس", new Tool[] {
            new Tool("dim",       "Smart dimension", "قياس ذكي",  "dim"),
            new Tool("distance",  "Distance",        "مسافة",      "distance"),
            new Tool("radius",    "Radius",          "نصف قطر",    "radius"),
            new Tool("angle",     "Angle",           "زاوية",      "angle"),
            new Tool("boltCircle","Bolt circle",     "دايرة الثقوب","bolt"),
            new Tool("dimStyle",  "Dimension style", "نمط الأبعاد","dimstyle"),
            new Tool("sectionLine",  "Section line", "خط المقطع",  "section"),
            new Tool("sectionView",  "Section view", "مقطع عرضي", "sectionview")
        }),

        new Tab("view", "View", "عرض", new Tool[] {
            new Tool("fit",      "Fit",             "ملء الشاشة", "fit"),
            new Tool("pan",      "Pan",             "تحريك الشاشة","pan"),
            new Tool("zoomin",   "Zoom in",         "تكبير",       "zoomin"),
            new Tool("zoomout",  "Zoom out",        "تصغير",       "zoomout"),
            new Tool("fitSheet", "Fit to sheet",    "ظبط في اللوحة", "fitSheet"),
            new Tool("centreSheet","Centre sheet",  "توسيط اللوحة",  "centreSheet"),
            new Tool("grid",     "Grid",            "الشبكة",      "grid"),
            // snap toggles
            new Tool("snapEnd",     "End",          "نقطة",        "snapEnd"),
            new Tool("snapMid",     "Mid",          "منتصف",       "snapMid"),
            new Tool("snapCenter",  "Centre",       "مركز",        "snapCenter"),
            new Tool("snapIntersect","Intersect",   "تقاطع",       "snapInt"),
            new Tool("snapGrid",    "Grid snap",    "شبكة",        "snapGrid"),
            new Tool("snapPerp",    "Perpendicular","عمودي",       "snapPerp"),
            new Tool("snapTan",     "Tangent",      "مماس",        "snapTan"),
            new Tool("snapQuadrant","Quadrant",     "ربع الدايرة", "snapQuadrant"),
            new Tool("snapNear",    "Nearest",      "أقرب نقطة",   "snapNear"),
            new Tool("sheet",    "Sheet frame",     "إطار اللوحة", "sheet"),
            new Tool("sheetLayer","Frame layer",    "طبقة الإطار", "sheetLayer"),
            new Tool("export",   "Export DXF",      "تصدير DXF",   "export"),
            new Tool("sheetScale","Drawing scale",  "مقياس الرسم", "scale")
        })
    };
}
