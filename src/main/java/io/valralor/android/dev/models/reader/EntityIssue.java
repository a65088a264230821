/*
 * Holds an issue as Gson parses it from the issue JSON. The offline index copies its id, name,
 * label, release date and cover URL, and the offline downloader fetches the front page, article
 * images and page files listed here.
 */
package io.valralor.android.dev.models.reader;

import java.util.ArrayList;

/**
 * Entity Model for issue object.
 */

public class EntityIssue {
    public int isTest;
    public int isBook;
    public long magazineIssueUDID;
    public String bodyStart;
    public String bodyEnd;
    public String head;
    public String frontPageURL;
    public String prospectName;
    public String prospectLabel;
    public String releaseDate;
    public int numberOfPages;
    public int isReflow;
    public int screenWidth;
    public int screenHeight;
    public int navByPage;
    public ArrayList<EntityIssuePage> pages;
    public ArrayList<EntityIssueGalleries> galleries;
    public ArrayList<EntityIssueContent> articles;
}
