import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// A study case of the Studycases= argument, with the fields the StudyCases sheet reads.
@JsonIgnoreProperties(ignoreUnknown = true)
public class StudyCase {
    public String id;
    public String title;
    public String problematic;
    public String code;
    public Metier metier;
    /**
     * Each question's text becomes one bullet line of the questions column, in order.
     */
    public List<Question> questions;
    // image names, served by the back end under /uploads/
    public List<String> image;
}
