import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// The metier of a question or study case, with its theme.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metier {
    /**
     * The metier-theme column joins this name and the theme's with " - ".
     */
    public String name;
    public Theme theme;
}
