/*
 * Static helpers that turn a Spring Pageable, plus extra filters, into a paging link's query
 * string.
 */
package ir.melvizo.pline.plineServer.tools;

import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.util.UriComponentsBuilder;

public class Helper {

    /**
     * queryParam changes and returns the same builder, so the caller's builder gains page, size,
     * one sort per order and every filter. Filters with null values are left out, and the values
     * are percent-encoded.
     */
    public static String buildPageUri(UriComponentsBuilder uriBuilder, Map<String, Object> params, Pageable pageable) {
        UriComponentsBuilder result = uriBuilder
                .queryParam("page", pageable.getPageNumber())
                .queryParam("size", pageable.getPageSize())
                .queryParam("sort", (Object[]) getSortString(pageable.getSort()));

        params.forEach((k, v) -> {
            if (v != null)
                result.queryParam(k, v.toString());
        });
        return result.build().encode().toUriString();
    }

    /**
     * Gives every sort order as its own property,direction value, since one sort value holds one
     * direction. Example: name ascending then id descending gives "name,ASC" and "id,DESC". An
     * unsorted Pageable gives none.
     */
    public static String[] getSortString(Sort sort) {
        return sort.stream()
                .map(order -> order.getProperty() + "," + order.getDirection())
                .toArray(String[]::new);
    }
}
