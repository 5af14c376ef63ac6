package net.ralsania.datatable.dictionary;

/** Access tier of a selection entry. */
public enum Tier {

  DOWNLOAD,

  ACCOUNT,

  LICENSED
}
