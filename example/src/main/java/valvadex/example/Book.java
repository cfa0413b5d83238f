package valvadex.example;

import com.fasterxml.jackson.annotation.JsonInclude;

/** The example's document; a field left null is not sent, so a Book also serves as a partial update. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Book {
    public String title;
    public Integer year;

    public Book() {
    }

    public Book(String title, Integer year) {
        this.title = title;
        this.year = year;
    }
}
