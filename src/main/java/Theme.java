import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// The theme of a metier.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Theme {
    /**
     * Shown after the metier name and " - " in metier-theme.
     */
    public String name;
}
