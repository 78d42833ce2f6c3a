-- Table group "Nitro CMIS", version 0.0.0 to 1.0.0. The content store keeps its files in the repository
-- folder (service.storage), so this group only records its version.
CREATE SCHEMA IF NOT EXISTS FREEDOM;
