/*
 * Plain holder of one home chart row. Each value is stored as given: title, cate and subtitle are
 * read back under their own names, and the other fields through renamed getters.
 */
package app.model;

/**
 * One row of the home chart list (data.json "MusicCh"): the id is the row index, the query is the
 * chart code in "gubun" and the icon name is "no".
 */
public class MainChartItem {
    private int index;
    private String title;
    private String no;
    private String cate;
    private String subtitle;
    private String gubun;

    /**
     * Code that fills this object must call setIndex, setNo and setGubun, because getId,
     * getImageName and getQuery read those fields under other names.
     */
    public int getId() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImageName() { return no; }
    public void setNo(String no) { this.no = no; }
    public String getCate() { return cate; }
    public void setCate(String cate) { this.cate = cate; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getQuery() { return gubun; }
    public void setGubun(String gubun) { this.gubun = gubun; }
}
