import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// An answer of a question.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Answer {
    public String text;
    /**
     * When true, the answer's bullet line ends with " (correct)".
     */
    public boolean correct;
}
