/*
 * Keeps a table of local repositories whose id comes from a hash of the canonical path.
 * Registration looks up the path first and returns the existing id, so registering the same path
 * again does not add a row. Later calls change the display data or record git status by that id,
 * and each write stamps updated_at.
 */
package app.host.persistence

import app.shared.contracts.http.RepoGitStatusDto
import app.shared.contracts.http.RepositoryDto

import kotlinx.datetime.Clock

/** Repository registry persistence. */

/**
 * Registry of local repositories. Each repository gets a stable id derived from its canonical path;
 * registering an already known path returns the existing id.
 */
class RepositoryRegistryRepository(private val db: Database) {

  /**
   * Looks up the canonical path first. If the path is already stored, the existing id comes back
   * and the given displayName and remoteUrl are ignored.
   */
  fun register(idempotencyKey: String, canonicalPath: String, displayName: String, remoteUrl: String? = null): String = db.withConnection { c ->
    val existing = c.prepareStatement("SELECT id FROM repository_registry WHERE canonical_path = ?").use { ps ->
      ps.setString(1, canonicalPath)
      ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else null }
    }
    if (existing != null) return@withConnection existing
    // Deterministic: the same canonical path always gives the same id, "repo-" followed by 12
    // characters from canonHash.
    val id = "repo-${canonHash(canonicalPath)}"
    // The same instant is written to both registered_at and updated_at on insert.
    val now = Clock.System.now().toString()
    c.prepareStatement(
      """INSERT INTO repository_registry(
                id, canonical_path, display_name, remote_url, registered_at, updated_at
            ) VALUES(?,?,?,?,?,?)"""
    ).use { ps ->
      ps.setString(1, id); ps.setString(2, canonicalPath); ps.setString(3, displayName)
      ps.setString(4, remoteUrl); ps.setString(5, now); ps.setString(6, now)
      ps.executeUpdate()
    }
    // The new id is returned only after the insert has run.
    id
  }

  /**
   * Sorted by display_name. An empty table gives an empty list.
   */
  fun list(): List<RepositoryDto> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT id, canonical_path, display_name, remote_url, default_branch, last_head_sha, last_branch, last_clean, last_synced_at, registered_at FROM repository_registry ORDER BY display_name"
    ).use { ps ->
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toRepositoryDto()) } }
    }
  }

  fun find(id: String): RepositoryDto? = db.withConnection { c ->
    c.prepareStatement(
      "SELECT id, canonical_path, display_name, remote_url, default_branch, last_head_sha, last_branch, last_clean, last_synced_at, registered_at FROM repository_registry WHERE id = ?"
    ).use { ps ->
      ps.setString(1, id)
      ps.executeQuery().use { rs -> if (rs.next()) rs.toRepositoryDto() else null }
    }
  }

  /**
   * True only when at least one row was deleted. An unknown id gives false.
   */
  fun remove(id: String): Boolean = db.withConnection { c ->
    c.prepareStatement("DELETE FROM repository_registry WHERE id = ?").use { ps ->
      ps.setString(1, id); ps.executeUpdate() > 0
    }
  }

  /**
   * An unknown id changes no rows and raises nothing, because the update count is discarded.
   */
  fun update(id: String, displayName: String, remoteUrl: String?): Unit = db.withConnection { c ->
    c.prepareStatement("UPDATE repository_registry SET display_name = ?, remote_url = ?, updated_at = ? WHERE id = ?").use { ps ->
      ps.setString(1, displayName); ps.setString(2, remoteUrl); ps.setString(3, Clock.System.now().toString()); ps.setString(4, id)
      ps.executeUpdate()
    }
  }

  /**
   * clean is stored as the integer 1 or 0.
   */
  fun recordGitStatus(id: String, status: RepoGitStatusDto): Unit = db.withConnection { c ->
    c.prepareStatement(
      """UPDATE repository_registry
            SET last_head_sha = ?, last_branch = ?, last_clean = ?, last_synced_at = ?, updated_at = ?
            WHERE id = ?"""
    ).use { ps ->
      ps.setString(1, status.headSha); ps.setString(2, status.currentBranch); ps.setInt(3, if (status.clean) 1 else 0)
      // Calls the clock twice, so last_synced_at and updated_at can differ by a tiny amount.
      ps.setString(4, Clock.System.now().toString()); ps.setString(5, Clock.System.now().toString()); ps.setString(6, id)
      ps.executeUpdate()
    }
  }
}
