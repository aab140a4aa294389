package change.com.puddl;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a search term from a task title by removing study words, then offers view intents for
 * three sites using that term.
 */
public class Suggestion {

    private String searchQuery;

    public Suggestion(String task) {

        String editedTask = task;

        // "read and annotate" is 17 characters long. It is stripped only when the title holds more
        // than that phrase, so a bare "read and annotate" stays intact.
        if (editedTask.toLowerCase().contains("read and annotate") && editedTask.length() > 17) { //removes shortcut commands
            editedTask = editedTask.toLowerCase().replace("read and annotate", "");
        }
        else if (editedTask.toLowerCase().contains("read ")) { //removes 'read' if its already there
            editedTask = editedTask.toLowerCase().replaceAll("\\bread ", "");
        }
        else if (editedTask.toLowerCase().contains("annotate ")) { //removes 'annotate' if its already there
            editedTask = editedTask.toLowerCase().replace("annotate ", "");
        }

        // This runs after the branch above, so a bare "annotate" left over from any branch is also
        // removed.
        if (editedTask.toLowerCase().contains("annotate")) { //removes 'annotate' if its already there
            editedTask = editedTask.toLowerCase().replaceAll("\\bannotate\\b", "");
        }

        if (editedTask.toLowerCase().startsWith("reading ")) {
            editedTask = editedTask.toLowerCase().replace("reading ", "");
        }
        else if (editedTask.toLowerCase().startsWith("reading")) {
            editedTask = editedTask.toLowerCase().replace("reading", "");
        }

        // Words are removed whole, so "contest" keeps its "test". Every removal lowercases the
        // whole text. A title that matches no rule keeps its case, so "Hamlet" stays "Hamlet" but
        // "Hamlet quiz" becomes "hamlet".
        if (editedTask.toLowerCase().contains("quiz"))
            editedTask = editedTask.toLowerCase().replaceAll("\\bquiz\\b", "");

        if (editedTask.toLowerCase().contains("test"))
            editedTask = editedTask.toLowerCase().replaceAll("\\btest\\b", "");

        // Trimming runs last because the removals can leave spaces at either end, e.g. "biology
        // test" becomes "biology ".
        editedTask = editedTask.trim(); //removes white space

        // Encoded once for all three sites, with spaces as "%20" as a path needs them.
        try {
            searchQuery = URLEncoder.encode(editedTask, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public Intent generateQuizletAction() {
        Intent intent; String url;
        // The search term is appended already encoded, so "&", "#", "/" and "?" stay in it.
        url = "http://www.quizlet.com/subject/" + searchQuery + "/";
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent;
    }

    public Intent generateSparkNotesAction() {
        Intent intent; String url;
        url = "http://www.sparknotes.com/search?q=" + searchQuery;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent;
    }

    public Intent generateGoogleAction() {
        Intent intent; String url;
        url = "http://www.google.com/#q=" + searchQuery;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent;
    }

}
