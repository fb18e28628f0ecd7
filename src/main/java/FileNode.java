/**
 * A browser entry for a file, folder or source list that picks its icon from its path.
 * openDirectory makes a node the current directory, fills the shared ItemList with one child
 * FileNode per listed item, and links each child back to this node as its parent. A ".." entry
 * jumps to its grandparent, which is the folder above the one that listed it. kind picks the
 * source: 2 lists a null path, 1 lists media roots, and any other value lists this node's path.
 * checkName compares a path with the media roots and returns either null or MXit.getParentPath().
 */
public final class FileNode extends MenuItem {
    static FileNode currentDirectory;
    FileNode parentNode;
    String name;
    String path;
    private ItemList view;
    public int kind;

    public FileNode(String label, String path, FileNode parent, ItemList view, int kind) {
        super(label, CommandAction.selectFileCommand);
        this.kind = kind;
        this.parentNode = parent;
        this.name = label;
        this.path = path;
        this.view = view;
        // The default icon is 19, which a null path keeps. ".." gives 23, a directory gives 21,
        // and extension index 3 or 4 gives 20 or 22.
        int iconIndex = 19;
        if (this.path != null) {
            if (this.path.equals("..")) {
                iconIndex = 23;
            } else if (isDirectory()) {
                iconIndex = 21;
            } else {
                int ext = FileAttachment.findExtensionIndex(this.path);
                if (ext == 3) {
                    iconIndex = 20;
                } else if (ext == 4) {
                    iconIndex = 22;
                }
            }
        }
        this.iconIndex = iconIndex;
    }

    public final void openDirectory(boolean show) {
        MXit.closeCurrentFile();
        // A ".." node's parent is the folder that listed it, so going up means opening the
        // grandparent. Without two parent levels it falls through and lists its own path.
        if ("..".equals(this.name) && this.parentNode != null && this.parentNode.parentNode != null) {
            this.parentNode.parentNode.openDirectory(show);
            return;
        }
        currentDirectory = this;
        this.view.clearItems();
        String[][] items;
        if (this.kind == 2) {
            MXit.closeCurrentFile();
            items = MXit.listDirectory(null);
        } else if (this.kind == 1) {
            items = MXit.listMediaRoots();
        } else {
            items = MXit.listDirectory(this.path);
        }
        MXit.lastFolder = this.path;
        MXit.markUnsaved();
        String str = this.name;
        if (str == null) {
            str = "Gallery";
        }
        this.view.setTitle(str);
        for (int i = 0; i < items.length; i++) {
            String path = items[i][1];
            // A relative child path is made full: it is added after this path when this path
            // starts with "file", and otherwise after MXit.rootPrefix plus this path. The ".."
            // entry, paths that start with "file" and children of a node with a null path are kept
            // as they are.
            if (!path.startsWith("file") && this.path != null && !"..".equals(path)) {
                if (this.path.startsWith("file")) {
                    path = new StringBuffer().append(this.path).append(path).toString();
                } else {
                    path = new StringBuffer().append(MXit.rootPrefix).append(this.path).append(path).toString();
                }
            }
            this.view.addItemInternal(new FileNode(items[i][0], path, this, this.view, 0));
        }
        this.view.selectIndex(0);
        if (show) {
            MainCanvas.instance.showScreen(this.view);
        }
    }

    public final boolean isDirectory() {
        return MXit.isDirectoryPath(this.path);
    }

    /**
     * For kind 1, returns null when line matches a media root, comparing both after removing the
     * first 8 characters whenever they start with MXit.rootPrefix. This edits the returned roots
     * array in place. Every other case returns MXit.getParentPath().
     */
    public final String checkName(String line) {
        if (this.kind == 1) {
            String[][] roots;
            if ((roots = MXit.listMediaRoots()) == null) {
                return MXit.getParentPath();
            }
            if (line.startsWith(MXit.rootPrefix)) {
                line = line.substring(8, line.length());
            }
            int size = roots.length;
            for (int i = 0; i < size; i++) {
                if (roots[i][1].startsWith(MXit.rootPrefix)) {
                    roots[i][1] = roots[i][1].substring(8, roots[i][1].length());
                }
                if (roots[i][1].equals(line)) {
                    return null;
                }
            }
            return MXit.getParentPath();
        }
        return MXit.getParentPath();
    }
}
