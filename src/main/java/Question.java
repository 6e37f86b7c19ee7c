import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// A question of the Questions= argument, with the fields the Questions sheet reads.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question {
    public String id;
    public String text;
    public String code;
    public String type;
    public Metier metier;
    /**
     * Each answer becomes one bullet line of the réponse column, in list order.
     */
    public List<Answer> answers;
    // image names, served by the back end under /uploads/
    public List<String> image;
}
