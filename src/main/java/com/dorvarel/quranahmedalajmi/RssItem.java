/*
 * Plain data holder filled field by field by RSSActivityBase.readFeed, then passed between
 * activities as a Serializable intent extra.
 */
package com.dorvarel.quranahmedalajmi;

import java.io.Serializable;
import java.util.Date;

/**
 * One item of an RSS 2.0 feed. A field the item lacks is null; so is date when pubDate cannot be
 * read.
 */
public class RssItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String link;
    public String description;
    public Date date;
    public String author;
}
