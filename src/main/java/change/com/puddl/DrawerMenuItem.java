package change.com.puddl;

/**
 * One row of the sort drawer: a fixed sort option or a class entry ("name~#RRGGBB").
 */
public class DrawerMenuItem {
    private int id;
    private String text;
    private int icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
