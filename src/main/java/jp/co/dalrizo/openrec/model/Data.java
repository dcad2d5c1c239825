package jp.co.dalrizo.openrec.model;

/**
 * The movie list that RequestUtils.allVideo parses; nothing reads its contents yet, so it keeps
 * none of them.
 */
public class Data {
}
