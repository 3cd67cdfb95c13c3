/*
 * Sport event with optional title, venue, season and season kind, a required sport path, an
 * optional home team ID and a list of teams.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.SeasonKind;
import com.raltania.tablo.model.objects.shared.SportTeam;

import java.util.List;

public interface SportEventType
{
  public Optional<String> getTitle();

  public Optional<String> getVenue();

  public Optional<String> getSeason();

  public Optional<SeasonKind> getSeasonKind();

  public ObjectPath getSportPath();

  /**
   * An ID rather than a SportTeam, and optional even when getTeams returns entries.
   */
  public Optional<Integer> getHomeTeamID();

  public List<SportTeam> getTeams();
}
